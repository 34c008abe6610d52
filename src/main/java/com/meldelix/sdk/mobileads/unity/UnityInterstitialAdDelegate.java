/*
 * Forwards interstitial ad events to Unity. Each callback sends a message named after its event to
 * the stored Unity object, with this ad's hash code as the payload, so the Unity side can tell
 * which ad the event belongs to. When either the ad or the object name is null, the callbacks send
 * nothing, and the slot name that each callback receives is never forwarded.
 */
package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

/**
 * The UnityInterstitialAdDelegate class handles events from interstitial slots and forwards them
 *   to Unity through the UnitySendMessage interface.
 */
public class UnityInterstitialAdDelegate implements InterstitialAdDelegate
{
    /**
     * Kept only to compute the hash code sent with every message.
     */
    private InterstitialAd m_interstitialAd;
    private String m_unityObjectName;

    /**
     * Either argument may be null, in which case every callback returns without sending anything.
     */
    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName) {
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            // An ad whose hash code is 123456 sends the payload "123456", the same string for
            // every event from that ad.
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdLoaded", String.valueOf(interstitialHashCode));
        }
    }

    @Override
    public void onFailedToLoadAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToLoad", String.valueOf(interstitialHashCode));
        }
    }

    @Override
    public void onDisplayedAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDisplayed", String.valueOf(interstitialHashCode));
        }
    }

    @Override
    public void onSkippedAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdSkipped", String.valueOf(interstitialHashCode));
        }
    }

    @Override
    public void onFailedToDisplayAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdFailedToDisplay", String.valueOf(interstitialHashCode));
        }
    }

    /**
     * The canceled flag is not passed on, so Unity receives the same OnInterstitialAdDismissed
     * message whether or not the dismissal was a cancel.
     */
    @Override
    public void onDismissedAd(String slotName, boolean canceled) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdDismissed", String.valueOf(interstitialHashCode));
        }
    }

    @Override
    public void onClickedAd(String slotName) {
        //Retrieve InterstitialAd hashcode for Unity
        if (m_interstitialAd != null && m_unityObjectName != null)
        {
            int interstitialHashCode = m_interstitialAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnInterstitialAdClicked", String.valueOf(interstitialHashCode));
        }
    }

    /**
     * Returns 0 for every slot, without asking Unity.
     */
    @Override
    public float getVolumeForAd(String slotName) {
        return 0;
    }
}
