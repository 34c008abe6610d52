/*
 * Exposes a news-tab cross-promotion ad's settings (autoroll, badging, image size and URL) and its
 * localized strings, reading them from the ad model returned by getAdModel(). Each getter calls
 * assignAdContent first. That method scans the ad contents once, copies fields from news-tab and
 * content entries, and sets a flag so later calls reuse the cached values. Localized text is
 * fetched from the line item map on each call instead.
 */
package com.meldelix.sdk.mobileads.model;

import java.util.Iterator;
import java.util.Map;

public class XPromoNewsTabModel extends BaseXPromoModel {

    /**
     * Keys looked up in the localization map; toString uses them for the title and close text.
     */
    public static interface LocalizationKeys
    {
        static final String TITLE = "xnewstab_title";
        static final String CLOSE = "xnewstab_close";
    }



    private int mAutoroll;

    private boolean mBadging;

    private int mImageWidth;

    private int mImageHeight;

    private String mImageURL;

    /**
     * Never cleared here, so values from the first scan stay cached for this object's life.
     */
    private boolean mAdContentAssigned;

    public XPromoNewsTabModel() {
        mAdContentAssigned = false;
    }


    /**
     * Unlike the ad content fields, this map is read fresh on every call.
     */
    public Map<String, String> getLocalizationMap() {
        return getAdModel().getLineItemLocalizationMap();
    }

    /**
     * Gets the autoroll value
     * @return The autoroll
     */
    public int getAutoroll()
    {
        assignAdContent();

        return mAutoroll;
    }

    /**
     * Gets the badging value
     * @return The badging value
     */
    public boolean getBadging()
    {
        assignAdContent();

        return mBadging;
    }

    /**
     * Gets the news image width
     * @return The news image width
     */
    public int getImageWidth()
    {
        assignAdContent();

        return mImageWidth;
    }

    /**
     * Gets the news image height
     * @return The news image height
     */
    public int getImageHeight()
    {
        assignAdContent();

        return mImageHeight;
    }

    /**
     * Gets the news image URL
     * @return The news image URL
     */
    public String getImageURL()
    {
        assignAdContent();

        return mImageURL;
    }

    /**
     * Goes through the getters, so printing the model also triggers the content scan.
     */
    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(", autoroll: ");
        builder.append(getAutoroll());
        builder.append(", badging: ");
        builder.append(getBadging());
        builder.append(", imageWidth: ");
        builder.append(getImageWidth());
        builder.append(", imageHeight: ");
        builder.append(getImageHeight());
        builder.append(", imageURL: ");
        builder.append(getImageURL());
        builder.append(", localizationTitle: ");
        builder.append(getLocalizationMap().get(LocalizationKeys.TITLE));
        builder.append(", localizationClose: ");
        builder.append(getLocalizationMap().get(LocalizationKeys.CLOSE));

        return builder.toString();
    }

    private void assignAdContent()
    {
        if (mAdContentAssigned)
        {
            return;
        }

        Iterable<AdContent> contents = getAdModel().getAdContents();
        Iterator<AdContent> iterator = contents.iterator();

        AdContent classAdContent;
        // When several entries share a class, each match overwrites the fields, so the last one
        // wins. With no match, the fields keep their defaults of 0, false and null.
        while (iterator.hasNext())
        {
            classAdContent = iterator.next();
            if (classAdContent.getContentClass() == AdContent.ContentClass.XPROMO_NEWSTAB)
            {
                mAutoroll = classAdContent.getAutoRoll();
                mBadging = classAdContent.getBadging();
            }
            else if (classAdContent.getContentClass() == AdContent.ContentClass.CONTENT)
            {
                mImageWidth = classAdContent.getWidth();
                mImageHeight = classAdContent.getHeight();
                mImageURL = classAdContent.getPayload();
            }
        }

        // Set even when nothing matched, so later getters return those defaults without
        // rescanning.
        mAdContentAssigned = true;
    }

}
