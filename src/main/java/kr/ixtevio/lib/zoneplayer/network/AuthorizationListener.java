/*
 * Callback handed an authorization message as a string.
 */
package kr.ixtevio.lib.zoneplayer.network;

public interface AuthorizationListener {
    void onAuthorization(String message);
}
