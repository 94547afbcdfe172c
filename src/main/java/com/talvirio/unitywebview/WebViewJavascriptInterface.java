/*
 * Exposes a sendMessage method to page JavaScript that forwards text to a fixed Unity game
 * object's MessageFromJS method. The text is forwarded only when the caller passes the key built
 * in the constructor. The key is the hex form of an MD5 digest and is read through getSecurityKey.
 * A mismatched or null key sends the text Bad Key instead.
 */
package com.talvirio.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

public class WebViewJavascriptInterface
{
    private String _gameObject;
    private String _securityKey;

    public WebViewJavascriptInterface( String _gameObject )
    {
        this._gameObject = _gameObject;

        try
        {
            Date date = new Date();
            MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
            // Random salt so the key cannot be derived from the game object name and time
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes( salt );
            messageDigest.update( salt );
            // digest hashes the salt fed in above followed by this string, so two instances built
            // for the same name in the same second still get different keys.
            byte[] array = messageDigest.digest( ("UnityASDF" + _gameObject + date.toString()).getBytes() );
            StringBuilder hex = new StringBuilder();
            for ( byte b : array )
                hex.append( String.format( "%02x", b ) );
            this._securityKey = hex.toString();
        }
        catch ( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
    }

    public String getSecurityKey() {  return this._securityKey; }

    @JavascriptInterface
    public void sendMessage( String message, String key )
    {
        if ( key != null && key.compareTo( this._securityKey ) == 0 )
        {
            UnityPlayer.UnitySendMessage( this._gameObject, "MessageFromJS", message );
        }
        else
            UnityPlayer.UnitySendMessage( this._gameObject, "MessageFromJS", "Bad Key" );
    }
}
