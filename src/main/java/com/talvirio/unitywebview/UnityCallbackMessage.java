/*
 * Holds one Unity game object name and method name and passes string messages to them through
 * UnityPlayer.UnitySendMessage.
 */
package com.talvirio.unitywebview;

import com.unity3d.player.UnityPlayer;

public class UnityCallbackMessage{

    private String targetObject;
    private String targetFunction;

    public void SetTarget( String targetObject, String targetFunction )
    {
        this.targetObject = targetObject;
        this.targetFunction = targetFunction;
    }

    public void SendMessage( String message )
    {
	    boolean hasTarget = targetObject != null && targetObject.length() != 0;
	    boolean hasFunction = targetFunction != null && targetFunction.length() != 0;
        // A message is silently dropped until SetTarget has given both names as non-empty strings.
        if( hasTarget && hasFunction )
        {
            UnityPlayer.UnitySendMessage( targetObject, targetFunction, message );
        }
    }
}
