/*
 * Turns an Android Intent's data URI into playback or download request objects. parseIntentData
 * picks a parser by comparing the URI host with three string resources. The player and download
 * hosts send the URI's info-url and data parameters, plus a device id, to a server and read its
 * JSON reply. The download-play host carries its JSON, URL-encoded, in the URI query itself, so no
 * request is made. parseRequestContents does a player-style fetch for a URL and data given
 * directly. Every failure returns null and, when a listener is set, reports a code and text
 * through onParseMessage.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERROR_INTENT, ERROR_INFO_URL and ERROR_DATA codes passed to the listener are not declared
 * here, so they come from the implemented interfaces; a few failures report code 0 instead.
 */
public class IntentDataParser implements IntentDataDefine, DownloadInterface {

    /**
     * parseIntentData returns null at once without this. It is also used to read the host and
     * message string resources and to get the device UUID sent with each request.
     */
    private Context context;
    /**
     * Only getUriFromIntent reads this. With the one-argument constructor it stays null, so
     * parseIntentData reports "no intent" and returns null; parseRequestContents does not need it.
     */
    private Intent intent;
    /**
     * Optional. Every failure path checks it for null before reporting, so without a listener each
     * failure is just a silent null return.
     */
    private IntentDataParserListener listener;

    /**
     * Leaves intent and listener null, so this form suits parseRequestContents only, and errors
     * there go unreported.
     */
    public IntentDataParser(Context context) {
        this.context = context;
    }

    public IntentDataParser(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Chains to the two-argument constructor so context and intent are set the same way, then adds
     * the listener.
     */
    public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
        this(context, intent);
        this.listener = listener;
    }

    /**
     * The result is a ZonePlayerData for the player and download-play hosts and an ArrayList of
     * ZoneDownloadReqData for the download host, so callers must test its type. It is null when
     * context is null, when there is no URI, for an unknown host, or when the chosen parser fails.
     */
    public Object parseIntentData() {
    	if(context == null) {
    		//Context is null
    		return null;
    	}
        Uri uri = getUriFromIntent();
        if (uri != null) {
            // Hosts are tested in the order player, download, download-play, and the first equal
            // string wins. A URI with no host matches none of them and falls to the else branch.
            if (StringUtil.equals(uri.getHost(), context.getString(R.string.host_player))) {
                return parsePlayData(uri);
            } else if (StringUtil.equals(uri.getHost(), context.getString(R.string.host_download))) {
                return parseDownloadData(uri);
            } else if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_download_play))) {
            	return parseDownloadPlayData(uri);
            } 
            else {
                // no intent uri
            	if(listener != null) {
            		// This is reported only for an unknown host; an intent that exists but has no
            		// data URI skips this block and returns null with no message.
            		listener.onParseMessage(ERROR_INTENT, "no intent uri");
            	}
            }
        }
        return null;
    }

    /**
     * Returns the intent's data URI, or null. The listener hears only about a missing intent, not
     * about an intent whose data is null.
     */
    private Uri getUriFromIntent() {
    	Uri uri = null;
    	
        if(intent != null) {
            uri = intent.getData();
    	} else {
            // no intent
    		if(listener != null) {
    			listener.onParseMessage(ERROR_INTENT, "no intent");
    		}
    	}
        
        return uri;
    }

    /**
     * Needs the info-url and data query parameters. It sends both, plus device-info, to info-url,
     * then builds the player data from the JSON reply. site-id, user-id, mrls and play-title are
     * required; the rest are optional. A code of "0" in the reply means the service refused, and
     * its message goes to the listener with code 0.
     */
    private ZonePlayerData parsePlayData(Uri uri) {
    	// parseIntentData only calls this with a non-null URI, so this guard matters only if
    	// another caller is added.
    	if(uri == null) {
    		return null;
    	}
    	
        ZonePlayerData data = new ZonePlayerData();

        String infoUrl = uri.getQueryParameter("info-url");
        if(StringUtil.isBlank(infoUrl)) {
            // no info url
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, "No info url");
        	}
            return null;
        }
        
        String queryData = uri.getQueryParameter("data");
        if(StringUtil.isBlank(queryData)) {
            // query data is null
        	if(listener != null) {
        		// A missing data parameter is reported under the same code as a missing info-url;
        		// only the text tells them apart.
        		listener.onParseMessage(ERROR_INFO_URL, "No query data");
        	}
            return null;
        }

        // call server and get response
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("data", queryData);
        // The device id goes out with every info request, so the server can tie the reply to this
        // device.
        param.put("device-info", Lib.getDeviceUUID(context));
        
        // A null response and a response with a null body both leave responseData null, and the
        // blank check below handles them the same way.
        OkHttpResponse response = HttpUtil.with().get2(infoUrl, null, param);
        String responseData = null;
        if(response != null && response.getHttpResponseBody() != null) {
        	// The body bytes are turned into text with the platform default charset.
        	responseData = new String(response.getHttpResponseBody());
        }
        
        if(StringUtil.isBlank(responseData)) {
            // no info url response
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, "No info url response");
        	}
            return null;
        }

        // get data
        JSONObject objData = null;

        try {
        	// If the reply is not a JSON object, the raw body itself is sent to the listener as
        	// the message text, so an HTML error page from the server arrives verbatim.
        	objData = new JSONObject(responseData);
        } catch (JSONException e) {
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, responseData);
        	}
            
        	return null;
        }
        
        try {
        	// Only the exact string "0" counts as refusal; a missing code or any other value, such
        	// as "1", goes on to parsing. getString turns a numeric 0 into "0", so that matches
        	// too.
        	String success = objData.has("code") ? objData.getString("code") : null;
        	if(StringUtil.equals("0", success)) {
        		// Falls back to the toast_no_service resource when the server gives no message. It
        		// is reported with code 0, not one of the ERROR_ constants.
        		String message = objData.has("message") ? objData.getString("message") : context.getString(R.string.toast_no_service);
        		if(listener != null) {
        			listener.onParseMessage(0, message);/* 서비스 만료 */
        		}

        		return null;

        	} else {
        		// site id
        		if(!objData.has("site-id")) {            	
        			// no site id
        			if(listener != null) {
        				listener.onParseMessage(ERROR_DATA, "no site id");
        			}
        			return null;
        		}
                // Required fields are checked one at a time and the first one missing ends the
                // parse. A reply with neither site-id nor user-id therefore reports only "no site
                // id".
                data.siteID = objData.getString("site-id");
                
                // user id
                if(!objData.has("user-id")) {            	
                	// no user id
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no user id");
                	}
                	return null;
                }
                data.userID = objData.getString("user-id");
                
                // prev data
                if(objData.has("prev-data")) {            	
                	data.prevData = objData.getString("prev-data");
                }

                // next data
                if(objData.has("next-data")) {
                	data.nextData = objData.getString("next-data");            	
                }
                
                // mrl data
                if(!objData.has("mrls")) {            	
                	// no mrl
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no mrl");
                	}
                	return null;
                }
                // getJSONArray throws if mrls is not an array, and that lands in the outer catch
                // as ERROR_DATA. An empty array is accepted and leaves the list empty. url and
                // title are optional per entry, but every entry must be an object.
                JSONArray jsonArray = objData.getJSONArray("mrls");
                for(int i = 0 ; i < jsonArray.length() ; i ++ ) {
                	JSONObject jsonObject = jsonArray.getJSONObject(i);
                	MrlData mrlData = new MrlData();
                	if(jsonObject.has("url")) {
                		mrlData.url = jsonObject.getString("url");
                	}
                	if(jsonObject.has("title")) {
                		mrlData.title = jsonObject.getString("title");
                	}
                	data.arrayListMrl.add(mrlData);            	
                }

                // default mrl
                if(objData.has("default-mrl")) {
                	// getInt also accepts numeric strings, so "2" gives 2; a non-numeric value
                	// throws and fails the whole parse. -1 marks that the server named no default.
                	data.default_mrl = objData.getInt("default-mrl");
                } else {
                	data.default_mrl = -1;
                }
                
                // play title
                if(!objData.has("play-title")) {            	
                	// no play title
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no title");
                	}
                	return null;
                }
                // play-title is checked after mrls, so a reply missing both reports "no mrl".
                data.playTitle = objData.getString("play-title");
                
                // subtitles
                if(objData.has("subtitles-list")) {
                	JSONArray subtitlesJsonArray = objData.getJSONArray("subtitles-list");
                	for(int i = 0 ; i < subtitlesJsonArray.length() ; i ++ ) {
                		JSONObject subtitlesJsonObject = subtitlesJsonArray.getJSONObject(i);
                		SubtitlesData subtitlesData = new SubtitlesData();
                		// The ID is the entry's position in the array; the third subtitle gets 2.
                		subtitlesData.subtitlesID = i;
                		if(subtitlesJsonObject.has("subtitles-title")) {
                			subtitlesData.subtitlesTitle = subtitlesJsonObject.getString("subtitles-title");
                		}
                		if(subtitlesJsonObject.has("subtitles-url")) {
                			subtitlesData.subtitlesURL = subtitlesJsonObject.getString("subtitles-url");
                		}
                		if(subtitlesJsonObject.has("subtitles-charset")) {
                			subtitlesData.subtitlesCharSet = subtitlesJsonObject.getString("subtitles-charset");
                		}
                		data.arrayListSubtitles.add(subtitlesData);            	
                	}
                }
                
            	// lmsURL
                if(objData.has("lms-url")) {
                	data.lmsURL = objData.getString("lms-url");
                } else {
                    // Optional text fields in this method become "" rather than null when absent,
                    // so callers can use them without null checks.
                    data.lmsURL = "";            		
                }
                
            	// lmsTime
                if(objData.has("lms-time")) {
                	data.lmsTime = objData.getString("lms-time");
                } else {
                	data.lmsTime = "";
                }
                
            	// playCurTime
                if(objData.has("play-cur-time")) {
                	data.playCurTime = objData.getString("play-cur-time");
                } else {
                	data.playCurTime = "";
                }
                
                
            	// progressTime
                if(objData.has("progress-time")) {
                	data.progressTime = objData.getString("progress-time");
                } else {
                	data.progressTime = "";
                }
                
            	// bookmark
                if(objData.has("bookmark-list")) {
                	// Reading the value as a string and parsing it again accepts both a real JSON
                	// array and a string holding array text, because getString on an array returns
                	// its JSON text.
                	JSONArray bookmarkJsonArray = new JSONArray(objData.getString("bookmark-list"));
                	for(int i = 0 ; i < bookmarkJsonArray.length() ; i ++ ) {
                		JSONObject bookmarkJsonObject = bookmarkJsonArray.getJSONObject(i);
                		BookmarkData bookmarkData = new BookmarkData();
                		// The bookmark index is the array position, like subtitlesID above.
                		bookmarkData.index = i;
                		if(bookmarkJsonObject.has("title")) {
                			bookmarkData.title = bookmarkJsonObject.getString("title");
                		}
                		if(bookmarkJsonObject.has("time")) {
                			bookmarkData.startTime = bookmarkJsonObject.getString("time");
                		}
                		data.arrayListBookmark.add(bookmarkData);            	
                	}
                }
                
            	// ext-info
                if(objData.has("ext-info")) {
                	data.extInfo = objData.getString("ext-info");
                } else {
                	data.extInfo = "";
                }
                
            	// drmURL
                if(objData.has("drm-url")) {
                	data.drmURL = objData.getString("drm-url");
                } else {
                	data.drmURL = "";
                }
                
            	// drmTime
                if(objData.has("drm-time")) {
                	data.drmTime = objData.getString("drm-time");
                } else {
                	data.drmTime = "";
                }
                
                /** quizUrl */
                if(objData.has("quiz-url")) {
                	data.quizUrl = objData.getString("quiz-url");
                } else {
                	data.quizUrl = "";
                }
                
                /** gyoanUrl */
                if(objData.has("gyoan-url")) {
                	data.gyoanUrl = objData.getString("gyoan-url");
                } else {
                	data.gyoanUrl = "";
                }
        	}
        } catch (JSONException e) {
        	if(listener != null) {
        		listener.onParseMessage(ERROR_DATA, e.getMessage());
        	}
        	return null;
        }

        // Reached only when every required field was found.
        return data;
    }   

    /**
     * Sends the same request as parsePlayData, then turns each entry of the reply's contents array
     * into a ZoneDownloadReqData carrying the shared site id, user id and site name. Missing
     * header fields are reported with code 0, not ERROR_DATA. Entries that parseDownloadReqData
     * rejects are left out, so the list can be shorter than contents; an empty contents array
     * gives an empty list, not null.
     */
    private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri) {

    	String infoUrl = null;
    	if(uri == null) {
    		return null;
    	} else {
    		infoUrl = uri.getQueryParameter("info-url");
    		if(StringUtil.isBlank(infoUrl)) {
    			// no info url
    			if(listener != null) {
    				listener.onParseMessage(ERROR_INFO_URL, "No info url");
    			}
    			return null;
    		}
    	}

    	String queryData = uri.getQueryParameter("data");
    	if(StringUtil.isBlank(queryData)) {
    		// query data is null
    		if(listener != null) {
    			listener.onParseMessage(ERROR_INFO_URL, "No query data");
    		}
    		return null;
    	}

    	// call server and get response
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("data", queryData);
        param.put("device-info", Lib.getDeviceUUID(context));
        
        OkHttpResponse response = HttpUtil.with().get2(infoUrl, null, param);
        String responseData = null;
        if(response != null && response.getHttpResponseBody() != null) {
        	responseData = new String(response.getHttpResponseBody());
        }
        
        if(StringUtil.isBlank(responseData)) {
        	// no info url response
    		if(listener != null) {
    			listener.onParseMessage(ERROR_INFO_URL, "No info url response");
    		}
    		return null;
    	}
    	
    	// Created before the reply is checked but returned only on full success; every early exit
    	// returns null instead.
    	ArrayList<ZoneDownloadReqData> arrDownloadData = new ArrayList<ZoneDownloadReqData>();

    	// get data
    	JSONObject objData = null;
        try {
        	objData = new JSONObject(responseData);
        } catch (JSONException e) {
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, responseData);
        	}
            
        	return null;
        }

    	try {
    		// Only a code of exactly "0" sets this false. A missing code leaves the reply treated
    		// as a success.
    		boolean success = true;
    		String resultCode = objData.has("code") ? objData.getString("code") : null;
    		if(StringUtil.equals("0", resultCode)) {
    			success = false;
    		}

    		if(!success) {
    			String message = objData.has("message") ? objData.getString("message") : context.getString(R.string.toast_no_service);
    			if(listener != null) {
    				listener.onParseMessage(0, message);/* 서비스 만료 */
    			}

    			return null;

    		} else {

    			String paramSiteID = "";

    			// site id
    			if(objData.has("site-id")) {
    				paramSiteID = objData.getString("site-id");
    			} else {
    				// no site id
    				if(listener != null) {
    					listener.onParseMessage(0, "no site id");
    				}
    				return null;
    			}

    			String paramUserID = "";

    			// user id
    			if(objData.has("user-id")) {
    				paramUserID = objData.getString("user-id");
    			} else {
    				// no user id
    				if(listener != null) {
    					listener.onParseMessage(0, "no user id");
    				}
    				return null;
    			}

    			// site name
    			String paramSiteName = "";
    			if(objData.has("site-name")) {
    				paramSiteName = objData.getString("site-name");
    			} else {
    				// no site name
    				if(listener != null) {
    					listener.onParseMessage(0, "no site name");
    				}
    				return null;
    			}

    			// If contents is present but not an array, getJSONArray throws and the catch below
    			// reports it with code 0.
    			JSONArray objContents = objData.has("contents") ? objData.getJSONArray("contents") : null;
    			// contents
    			if(objContents != null) {
    				for(int i = 0 ; i < objContents.length() ; i ++ ) {

    					JSONObject objContent = objContents.getJSONObject(i);
    					// getJSONObject throws for any entry that is not an object, which aborts
    					// the whole list rather than skipping that entry.
    					ZoneDownloadReqData downLoadReqData = parseDownloadReqData(paramSiteID, paramUserID, paramSiteName, objContent);

    					// A rejected entry is dropped here. The listener may already have received
    					// that entry's error, even though the overall call still returns a list.
    					if(downLoadReqData != null) {
    						arrDownloadData.add(downLoadReqData);
    					}
    				}
    			} else {
    				// no contents
    				if(listener != null) {
    					listener.onParseMessage(0, "no contents");
    				}

    				return null;
    			}    				
    		}

    	} catch (JSONException e) {
    		if(listener != null) {
    			listener.onParseMessage(0, e.getMessage());
    		}
    		return null;
    	}

    	return arrDownloadData;
    }
    
    /**
     * Builds one download request from a content object. file-name, is-cert, course-id,
     * course-name, lecture-id and lecture-name are required; a missing one reports ERROR_DATA and
     * returns null. Most fields are read from a URL-decoded copy of the object, but bookmark-list,
     * quiz-url and gyoan-url are read from rawData as received.
     */
    private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, String siteName, JSONObject rawData) {
    	
    	if(rawData == null) {
        	return null;
        }
    	
    	ZoneDownloadReqData downLoadReqData = new ZoneDownloadReqData();

    	try {
        	
            downLoadReqData.siteID = siteID;
            downLoadReqData.userID = userID;
            downLoadReqData.siteName = siteName;

            // Re-serializes the object so the whole JSON text can be URL-decoded at once. A "%"
            // followed by a space is not a valid escape, so it becomes "%25 ", which decodes back
            // to "% ": "50% off" turns into "50%25 off" and then into "50% off". URLDecoder also
            // turns every "+" into a space.
            String jsonData = rawData.toString();
            String replacedData = jsonData.replace("% ", "%25 ");
            
            JSONObject objData;
    		try {
    			// URLDecoder Decode ok
    			objData = new JSONObject(URLDecoder.decode(replacedData, "UTF-8"));
    			
    		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
    			// URLDecoder rejects malformed escapes such as "%zz" or a trailing "%". The entry
    			// is logged and skipped without a listener message. If decoding yields a stray
    			// quote, for example from "%22", the JSON parse fails instead and the outer catch
    			// reports it.
    			Lib.log("UnsupportedEncodingException: " + jsonData);
    			return null;
    		}
 
    		// file name
    		if(objData.has("file-name")) {
    			downLoadReqData.fileName = objData.getString("file-name");
    		} else {
    			// no file name
    			if(listener != null) {
    				listener.onParseMessage(ERROR_DATA, "no file name");
    			}
    			return null;
    		}
            
        	// videoQuality
            if(objData.has("video-quality")) {
            	downLoadReqData.videoQuality = objData.getString("video-quality");
            } else {
            	// "L" is the quality used when the server names none.
            	downLoadReqData.videoQuality = "L";
            }
            
        	// videoQualityName
            if(objData.has("video-quality-name")) {
            	downLoadReqData.videoQualityName = objData.getString("video-quality-name");
            } else {
            	// The display name falls back to the normal string resource, to go with the "L"
            	// default.
            	downLoadReqData.videoQualityName = context.getResources().getString(R.string.normal);
            }
    		
            // is-cert
            if(objData.has("is-cert")) {
            	try {
            		// Parsed as a byte, so "1" gives 1. A non-numeric value or one outside
            		// -128..127, such as "200", falls back to 0 instead of rejecting the entry.
            		// Only a missing key is fatal.
            		downLoadReqData.isCert = Byte.parseByte(objData.getString("is-cert"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					downLoadReqData.isCert = 0;
				} catch (JSONException e) {
					e.printStackTrace();
					downLoadReqData.isCert = 0;
				}
            } else {
            	// no is-cert
            	if(listener != null) {
            		listener.onParseMessage(ERROR_DATA, "no is-cert");
            	}
            	return null;
            }

        	// cert-start-time
            if(objData.has("cert-start-time")) {
            	try {
            		// On a parse failure the field keeps whatever value ZoneDownloadReqData starts
            		// with, and the entry is still accepted.
            		downLoadReqData.certStartTime = Long.parseLong(objData.getString("cert-start-time"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

        	// cert-end-time
            if(objData.has("cert-end-time")) {
            	try {
            		downLoadReqData.certEndTime = Long.parseLong(objData.getString("cert-end-time"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

        	// duration-time
            if(objData.has("duration-time")) {
            	// No default is set here, so an absent duration leaves the field at its initial
            	// value.
            	downLoadReqData.durationTime = objData.getString("duration-time");
            }

        	// user-key
            if(objData.has("user-key")) {
            	// Optional text fields become "" when absent.
            	downLoadReqData.userKey = objData.getString("user-key");
            } else {
            	downLoadReqData.userKey = "";
            }
            
        	// etc-info
            if(objData.has("etc-info")) {
            	downLoadReqData.etcInfo =objData.getString("etc-info");
            } else {
            	downLoadReqData.etcInfo = "";
            }
            
        	// ext-info
            if(objData.has("ext-info")) {
            	downLoadReqData.extInfo =objData.getString("ext-info");
            } else {
            	downLoadReqData.extInfo = "";
            }
            
        	// course-id
            if(objData.has("course-id")) {
            	// The course and lecture fields are checked in this order, and the first one
            	// missing names the error.
            	downLoadReqData.courseID = objData.getString("course-id");
            } else {
            	// no course id
            	if(listener != null) {
            		listener.onParseMessage(ERROR_DATA, "no course id");
            	}
            	return null;
            }

            // course-name
            if(objData.has("course-name")) {
            	downLoadReqData.courseName = objData.getString("course-name");
            } else {
            	// no course name
            	if(listener != null) {
            		listener.onParseMessage(ERROR_DATA, "no course name");
            	}
            	return null;
            }

        	// course-image	
            if(objData.has("course-image")) {
            	downLoadReqData.courseImageURL = objData.getString("course-image");
            } else {
            	downLoadReqData.courseImageURL = "";
            }

        	// teacher-name
            if(objData.has("teacher-name")) {
            	downLoadReqData.teacherName = objData.getString("teacher-name");
            } else {
            	downLoadReqData.teacherName = "";
            }

        	// lecture-id
            if(objData.has("lecture-id")) {
            	downLoadReqData.lectureID = objData.getString("lecture-id");
            } else {
            	// no lecture id
            	if(listener != null) {
            		listener.onParseMessage(ERROR_DATA, "no lecture id");
            	}
            	return null;
            }
            
        	// lecture-name
            if(objData.has("lecture-name")) {
            	downLoadReqData.lectureName = objData.getString("lecture-name");
            } else {
            	// no lecture name
            	if(listener != null) {
            		listener.onParseMessage(ERROR_DATA, "no lecture name");
            	}
            	return null;
            }

        	// subtitlesList
            if(objData.has("subtitles-list")) {
            	/**최초 자막 json */
            	downLoadReqData.jsonStringSubtitles = objData.getJSONArray("subtitles-list").toString();
        		
        		/**최초 자마 json 파싱 루틴 */
        		JSONArray subtitleJsonArray = objData.getJSONArray("subtitles-list");
            	// The raw array text is also kept above as jsonStringSubtitles. Entries that are
            	// not JSON objects are skipped but still use up an index, so IDs keep matching
            	// array positions: in ["x", {...}] the object gets ID 1.
            	for(int i = 0 ; i < subtitleJsonArray.length() ; i ++ ) {
            		Object subtitleArrayObject = subtitleJsonArray.get(i);
            		if(subtitleArrayObject instanceof JSONObject) {
        	    		SubtitlesData subtitlesData = new SubtitlesData();
        	    		subtitlesData.subtitlesID = i;
        	    		if(((JSONObject)subtitleArrayObject).has("subtitles-title")) {
        	    			subtitlesData.subtitlesTitle = ((JSONObject)subtitleArrayObject).getString("subtitles-title");
        	    		}
        	    		if(((JSONObject)subtitleArrayObject).has("subtitles-url")) {
        	    			subtitlesData.subtitlesURL = ((JSONObject)subtitleArrayObject).getString("subtitles-url");
        	    		}
        	    		if(((JSONObject)subtitleArrayObject).has("subtitles-charset")) {
        	    			subtitlesData.subtitlesCharSet = ((JSONObject)subtitleArrayObject).getString("subtitles-charset");
        	    		}
        	    		downLoadReqData.arrayListSubtitles.add(subtitlesData);  
                	}
        		}          	
            }
            
        	// drmURL
            if(objData.has("drm-url")) {
            	downLoadReqData.drmURL = objData.getString("drm-url");
            } else {
            	downLoadReqData.drmURL = "";
            }

        	// drmTime
            if(objData.has("drm-time")) {
            	downLoadReqData.drmTime = objData.getString("drm-time");
            } else {
            	downLoadReqData.drmTime = "";
            }
            
        	// lmsURL
            if(objData.has("lms-url")) {
            	downLoadReqData.lmsURL = objData.getString("lms-url");
            } else {
            	downLoadReqData.lmsURL = "";
            }
            
        	// lmsTime
            if(objData.has("lms-time")) {
            	downLoadReqData.lmsTime = objData.getString("lms-time");
            } else {
            	downLoadReqData.lmsTime = "";
            }
            
        	// playCurTime
            if(objData.has("play-cur-time")) {
            	downLoadReqData.playCurTime = objData.getString("play-cur-time");
            } else {
            	downLoadReqData.playCurTime = "";
            }
            
        	// progressTime
            if(objData.has("progress-time")) {
            	downLoadReqData.progressTime = objData.getString("progress-time");
            } else {
            	downLoadReqData.progressTime = "";
            }
        	
        	// bookmark (read from the undecoded content object)
            if(rawData.has("bookmark-list")) {
            	// Because this bypasses decoding, percent escapes in bookmark titles and times
            	// stay exactly as received, unlike the decoded fields. A malformed list throws and
            	// rejects the whole entry.
            	JSONArray bookmarkJsonArray = new JSONArray(rawData.getString("bookmark-list"));
            	for(int i = 0 ; i < bookmarkJsonArray.length() ; i ++ ) {
            		JSONObject bookmarkJsonObject = bookmarkJsonArray.getJSONObject(i);
            		BookmarkData bookmarkData = new BookmarkData();
            		bookmarkData.index = i;
            		if(bookmarkJsonObject.has("title")) {
            			bookmarkData.title = bookmarkJsonObject.getString("title");
            		}
            		if(bookmarkJsonObject.has("time")) {
            			bookmarkData.startTime = bookmarkJsonObject.getString("time");
            		}
            		downLoadReqData.arrayListBookmark.add(bookmarkData);            	
            	}
            }
        	
        	// downURL
            if(objData.has("down-url")) {
            	// Taken from the decoded copy, so percent escapes in the download URL have already
            	// been decoded once.
            	downLoadReqData.downURL = objData.getString("down-url");
            } else {
            	downLoadReqData.downURL = "";
            }
            
        	// quizUrl (read from the undecoded content object)
            if(rawData.has("quiz-url")) {
            	// Read undecoded, so an escape such as "%2F" stays "%2F" here, while the same text
            	// in down-url would become "/".
            	downLoadReqData.quizUrl = rawData.getString("quiz-url");
            } else {
            	downLoadReqData.quizUrl = "";
            }
            
        	// gyoanUrl (read from the undecoded content object)
            if(rawData.has("gyoan-url")) {
            	downLoadReqData.gyoanUrl = rawData.getString("gyoan-url");
            } else {
            	downLoadReqData.gyoanUrl = "";
            }
        	
        } catch (JSONException e) {
        	if(listener != null) {
        		listener.onParseMessage(ERROR_DATA, e.getMessage());
        	}
        	return null;
        }
    	
    	return downLoadReqData;
    }

    /**
     * Makes no network request: the URI's whole encoded query is the JSON reply itself. A query
     * such as %7B%22code%22%3A%221%22%7D decodes to {"code":"1"}. Compared with parsePlayData,
     * course-id, lecture-id, file-id and subtitles-path are read, lms-time and play-cur-time
     * become null when absent, there is no prev/next data or default-mrl, and a bad bookmark list
     * is not fatal.
     */
    private ZonePlayerData parseDownloadPlayData(Uri uri) {
    	
    	if(uri == null) {
        	return null;
        }
    	
        ZonePlayerData data = new ZonePlayerData();
        
        // getEncodedQuery returns the query still encoded, or null when the URI has none. A null
        // value makes URLDecoder.decode throw NullPointerException, which the catch below handles.
        String dataQuery = uri.getEncodedQuery();
        
        // get decode data
        String responseData = null;
        try {
        	// The text is decoded once as a whole. As in parseDownloadReqData, "+" becomes a space
        	// and a malformed escape throws IllegalArgumentException.
        	responseData = URLDecoder.decode(dataQuery, "UTF-8");			
		} catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
			if(listener != null) {
	    		listener.onParseMessage(ERROR_DATA, e.getMessage());
	    	}
			return null;
		}
        
        // get data
        JSONObject objData = null;

        try {
        	objData = new JSONObject(responseData);
        } catch (JSONException e) {
        	if(listener != null) {
        		listener.onParseMessage(ERROR_DATA, e.getMessage());
        	}    
        	return null;
        }
    	
    	try {
        	String resultCode = objData.has("code") ? objData.getString("code") : null;
    		// Refusal works as in parsePlayData: only the exact code "0" stops parsing, and its
    		// message goes out with code 0.
    		if(StringUtil.equals("0", resultCode)) {
    			String message = objData.has("message") ? objData.getString("message") : context.getString(R.string.toast_no_service);
        		if(listener != null) {
        			listener.onParseMessage(0, message);/* 서비스 만료 */
        		}

        		return null;

        	} else {

            	// site id
        		if(!objData.has("site-id")) {            	
        			// no site id
        			if(listener != null) {
        				listener.onParseMessage(ERROR_DATA, "no site id");
        			}
        			return null;
        		}                
                data.siteID = objData.getString("site-id");
                
                // user id
                if(!objData.has("user-id")) {            	
                	// no user id
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no user id");
                	}
                	return null;
                }
                data.userID = objData.getString("user-id");
                
                /** courseID */          	
            	if(objData.has("course-id")) {
            		// Optional and given no default, so ZonePlayerData's initial value stays when
            		// the key is absent.
            		data.courseID = objData.getString("course-id");            	
    	        }
            	
            	/** lectureID */          	
            	if(objData.has("lecture-id")) {
            		data.lectureID = objData.getString("lecture-id");            	
    	        }
            	
            	/** mrl*/               	
                if(!objData.has("mrls")) {            	
                	// no mrl
                	if(listener != null) {
                		// Required here as in the other player parsers; an empty array still
                		// passes.
                		listener.onParseMessage(ERROR_DATA, "no mrl");
                	}
                	return null;
                }
                
                JSONArray jsonArray = objData.getJSONArray("mrls");
                for(int i = 0 ; i < jsonArray.length() ; i ++ ) {
                	JSONObject jsonObject = jsonArray.getJSONObject(i);
                	MrlData mrlData = new MrlData();
                	if(jsonObject.has("url")) {
                		mrlData.url = jsonObject.getString("url");
                	}
                	if(jsonObject.has("title")) {
                		mrlData.title = jsonObject.getString("title");
                	}
                	data.arrayListMrl.add(mrlData);            	
                }
                
                /** playTitle*/
                if(!objData.has("play-title")) {            	
                	// no play title
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no play title");
                	}
                	return null;
                }
                data.playTitle = objData.getString("play-title");
                
                /** fileID*/ 
            	if(objData.has("file-id")) {
            		data.fileID = objData.getString("file-id");            	
    	        }else{
    	        	// Set to null on purpose, so a reused or pre-filled object cannot keep a stale
    	        	// file id.
    	        	data.fileID = null;
    	        }
                
                /** arrayListSubtitles ->subtitle-list*/
                if(objData.has("subtitles-list")) {
                	JSONArray subtitlesJsonArray = objData.getJSONArray("subtitles-list");
                	for(int i = 0 ; i < subtitlesJsonArray.length() ; i ++ ) {
                		JSONObject subtitlesJsonObject = subtitlesJsonArray.getJSONObject(i);
                		SubtitlesData subtitlesData = new SubtitlesData();
                		subtitlesData.subtitlesID = i;
                		if(subtitlesJsonObject.has("subtitles-title")) {
                			subtitlesData.subtitlesTitle = subtitlesJsonObject.getString("subtitles-title");
                		}
                		if(subtitlesJsonObject.has("subtitles-url")) {
                			subtitlesData.subtitlesURL = subtitlesJsonObject.getString("subtitles-url");
                		}
                		if(subtitlesJsonObject.has("subtitles-path")) {
                			// Read only in this parser, since locally stored subtitles have a file
                			// path; the other parsers leave it unset.
                			subtitlesData.subtitlesPath = subtitlesJsonObject.getString("subtitles-path");
                		}                		
                		if(subtitlesJsonObject.has("subtitles-charset")) {
                			subtitlesData.subtitlesCharSet = subtitlesJsonObject.getString("subtitles-charset");
                		}
                		data.arrayListSubtitles.add(subtitlesData);            	
                	}
                }
                
            	/** lmsURL*/
                if(objData.has("lms-url")) {
                	data.lmsURL = objData.getString("lms-url");
                } else {
                    data.lmsURL = "";            		
                }
                
            	/** 시청기록시간*/
                if(objData.has("lms-time")) {
                	data.lmsTime = objData.getString("lms-time");
                }else{
                	// These two become null, not "" as in the other parsers, so callers can tell
                	// "absent" from "empty" here.
                	data.lmsTime = null;
                }
                
            	/** 시청자 최종 시간 */
                if(objData.has("play-cur-time")) {
                	data.playCurTime = objData.getString("play-cur-time");
                }else{
                	data.playCurTime = null;
                }
                
                
            	/** progressTime */
                if(objData.has("progress-time")) {
                	data.progressTime = objData.getString("progress-time");
                } else {
                	data.progressTime = "";
                }
                
            	/** bookmark */
                if(objData.has("bookmark-list")) {
                	// Caught locally, so a malformed bookmark-list keeps any bookmarks added
                	// before the bad entry and parsing goes on. If the third entry is not an
                	// object, the first two stay.
                	try {
                		JSONArray bookmarkJsonArray = new JSONArray(objData.getString("bookmark-list"));
    	            	for(int i = 0 ; i < bookmarkJsonArray.length() ; i ++ ) {
    	            		JSONObject bookmarkJsonObject = bookmarkJsonArray.getJSONObject(i);
    	            		BookmarkData bookmarkData = new BookmarkData();
    	            		bookmarkData.index = i;
    	            		if(bookmarkJsonObject.has("title")) {
    	            			bookmarkData.title = bookmarkJsonObject.getString("title");
    	            		}
    	            		if(bookmarkJsonObject.has("time")) {
    	            			bookmarkData.startTime = bookmarkJsonObject.getString("time");
    	            		}
    	            		data.arrayListBookmark.add(bookmarkData);            	
    	            	}
					} catch (JSONException e) {
						e.printStackTrace();
					}	            	
                }
	            
	        	/** extInfo */
	            if(objData.has("ext-info")) {
	            	data.extInfo = objData.getString("ext-info");
	            } else {
	            	data.extInfo = "";
	            }
	            
	        	/** drmURL */
	            if(objData.has("drm-url")) {
	            	data.drmURL = objData.getString("drm-url");
	            } else {
	            	data.drmURL = "";
	            }
	            
	        	/** drmTime */
	            if(objData.has("drm-time")) {
	            	data.drmTime = objData.getString("drm-time");
	            } else {
	            	data.drmTime = "";
	            }
	            
	            /** quizUrl */
                if(objData.has("quiz-url")) {
                	data.quizUrl = objData.getString("quiz-url");
                } else {
                	data.quizUrl = "";
                }
                
                /** gyoanUrl */
                if(objData.has("gyoan-url")) {
                	data.gyoanUrl = objData.getString("gyoan-url");
                } else {
                	data.gyoanUrl = "";
                }
        	}
        } catch (JSONException e) {
        	// Any other JSON error still discards the whole result.
        	if(listener != null) {
        		listener.onParseMessage(ERROR_DATA, e.getMessage());
        	}
        	return null;
        }

        return data;
    }
    
    public ZonePlayerData parseRequestContents(String infoURL, String queryData) {

    	// Created before validation, so every early return simply drops it.
    	ZonePlayerData data = new ZonePlayerData();
    	
    	if(StringUtil.isBlank(infoURL)
    			|| StringUtil.isBlank(queryData)) {
    		
    		if(listener != null) {
            	listener.onParseMessage(ERROR_INFO_URL, "No info url or data");
            }
            return null;
    	}
    	
        // call server and get response
        String response = new NetworkManager(context).httpGet(infoURL + (StringUtil.contains(infoURL , "?") ? "&" : "?") + "data=" + queryData + "&device-info=" + Lib.getDeviceUUID(context));

        // This path uses NetworkManager.httpGet and its string result, not HttpUtil as the intent
        // parsers do; a blank string means no usable reply.
        if(StringUtil.isBlank(response)) {
            // no response
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, "No info url response");
        	}
            return null;
        }

        // check response
    	JSONObject objData = null;

    	try {
        	objData = new JSONObject(response);
        } catch (JSONException e) {
        	// Unlike parsePlayData, a non-JSON reply is reported with fixed text, not the raw
        	// body.
        	if(listener != null) {
        		listener.onParseMessage(ERROR_INFO_URL, "No info url response");
        	}
        	return null;
        }
        
        try {
        	String success = objData.has("code") ? objData.getString("code") : null;
        	// Only the exact code "0" means refusal; other values or a missing code go on to parse
        	// the fields.
        	if(StringUtil.equals("0", success)) {
        		String message = objData.has("message") ? objData.getString("message") : context.getString(R.string.toast_no_service);
        		if(listener != null) {
        			listener.onParseMessage(0, message);/* 서비스 만료 */
        		}

        		return null;

        	} else {
        		// site id
        		if(!objData.has("site-id")) {            	
        			// no site id
        			if(listener != null) {
        				listener.onParseMessage(ERROR_DATA, "no site id");
        			}
        			return null;
        		}            		
                data.siteID = objData.getString("site-id");
                
                // user id
                if(!objData.has("user-id")) {            	
                	// no user id
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no user id");
                	}
                	return null;
                }
                data.userID = objData.getString("user-id");
                
                // prev data
                if(objData.has("prev-data")) {            	
                	data.prevData = objData.getString("prev-data");
                }

                // next data
                if(objData.has("next-data")) {
                	data.nextData = objData.getString("next-data");            	
                }
            	
            	// The mrls and play-title checks, and their order, match parsePlayData, so the
            	// same reply gives the same first error.
            	if(!objData.has("mrls")) {            	
                	// no mrl
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no mrl");
                	}
                	return null;
                }
                
                JSONArray jsonArray = objData.getJSONArray("mrls");
                for(int i = 0 ; i < jsonArray.length() ; i ++ ) {
                	JSONObject jsonObject = jsonArray.getJSONObject(i);
                	MrlData mrlData = new MrlData();
                	if(jsonObject.has("url")) {
                		mrlData.url = jsonObject.getString("url");
                	}
                	if(jsonObject.has("title")) {
                		mrlData.title = jsonObject.getString("title");
                	}
                	data.arrayListMrl.add(mrlData);            	
                }

                // play title
                if(!objData.has("play-title")) {            	
                	// no play title
                	if(listener != null) {
                		listener.onParseMessage(ERROR_DATA, "no title");
                	}
                	return null;
                }
                data.playTitle = objData.getString("play-title");
                
                // subtitles
                if(objData.has("subtitles-list")) {
                	JSONArray subtitlesJsonArray = objData.getJSONArray("subtitles-list");
                	for(int i = 0 ; i < subtitlesJsonArray.length() ; i ++ ) {
                		JSONObject subtitlesJsonObject = subtitlesJsonArray.getJSONObject(i);
                		SubtitlesData subtitlesData = new SubtitlesData();
                		subtitlesData.subtitlesID = i;
                		if(subtitlesJsonObject.has("subtitles-title")) {
                			subtitlesData.subtitlesTitle = subtitlesJsonObject.getString("subtitles-title");
                		}
                		if(subtitlesJsonObject.has("subtitles-url")) {
                			subtitlesData.subtitlesURL = subtitlesJsonObject.getString("subtitles-url");
                		}
                		if(subtitlesJsonObject.has("subtitles-charset")) {
                			subtitlesData.subtitlesCharSet = subtitlesJsonObject.getString("subtitles-charset");
                		}
                		data.arrayListSubtitles.add(subtitlesData);            	
                	}
                }            	
            	
            	// lmsURL
                if(objData.has("lms-url")) {
                	data.lmsURL = objData.getString("lms-url");
                } else {
                	data.lmsURL = "";
                }
                
            	// lmsTime
                if(objData.has("lms-time")) {
                	data.lmsTime = objData.getString("lms-time");
                }else{
                	data.lmsTime = "";
                }
                
            	// playCurTime
                if(objData.has("play-cur-time")) {
                	data.playCurTime = objData.getString("play-cur-time");
                }else{
                	data.playCurTime = "";
                }
                
            	// progressTime
                if(objData.has("progress-time")) {
                	data.progressTime = objData.getString("progress-time");
                } else {
                	data.progressTime = "";
                }
            	
            	// bookmark
                if(objData.has("bookmark-list")) {
                	// Like parsePlayData, this accepts a real array or a string holding array
                	// text; a malformed list fails the whole parse.
                	JSONArray bookmarkJsonArray = new JSONArray(objData.getString("bookmark-list"));
                	for(int i = 0 ; i < bookmarkJsonArray.length() ; i ++ ) {
                		JSONObject bookmarkJsonObject = bookmarkJsonArray.getJSONObject(i);
                		BookmarkData bookmarkData = new BookmarkData();
                		bookmarkData.index = i;
                		if(bookmarkJsonObject.has("title")) {
                			bookmarkData.title = bookmarkJsonObject.getString("title");
                		}
                		if(bookmarkJsonObject.has("time")) {
                			bookmarkData.startTime = bookmarkJsonObject.getString("time");
                		}
                		data.arrayListBookmark.add(bookmarkData);            	
                	}
                }
                
            	// ext-info
                if(objData.has("ext-info")) {
                	data.extInfo = objData.getString("ext-info");
                } else {
                	data.extInfo = "";
                }
                
            	// drmURL
                if(objData.has("drm-url")) {
                	data.drmURL = objData.getString("drm-url");
                } else {
                	data.drmURL = "";
                }
                
            	// drmTime
                if(objData.has("drm-time")) {
                	data.drmTime = objData.getString("drm-time");
                } else {
                	data.drmTime = "";
                }
        	}
        } catch (JSONException e) {
        	// Any JSON type error ends here with ERROR_DATA and discards the partly filled data.
        	if(listener != null) {
        		listener.onParseMessage(ERROR_DATA, e.getMessage());
        	}
        	return null;
        }

        return data;
    }
    
    
    /**
     * Returns the body from NetworkManager.httpGet, or the exception's message if the call throws.
     * Callers cannot tell the two apart by type, and the message may be null.
     */
    private String requestInfoURL(String infoURL) {

        String resultResponse = "";

        NetworkManager networkManager = new NetworkManager(context);
        try {
            resultResponse = networkManager.httpGet(infoURL);
        } catch (Exception e) {
        	resultResponse = e.getMessage();
        }

        return resultResponse;
    }
    
    /**
     * Builds the same URL form as parseRequestContents, or returns null when either input is
     * blank.
     */
    private String getRequestInfoURL(String infoURL, String queryData) {
    	String resultInfoURL = null;
    	if(StringUtil.isNotBlank(infoURL) && StringUtil.isNotBlank(queryData)) {
    		resultInfoURL = infoURL +  ((infoURL.contains("?")) ? "&" : "?") +"data="+ queryData + "&device-info=" + Lib.getDeviceUUID(context);
    	}

    	return resultInfoURL;
    }
}
