/*
 * Reads the creation timestamp of a timeline item, picking the field by the item's runtime type.
 */
package com.galvibex.helper;

import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;

public class MessageHelper {

    public static long getCreatedAtTimeStamp(Object object) {
        if(object instanceof Tweet) {
            return ((Tweet)object).createdAt;
        }else if(object instanceof TimelineGap) {
            return ((CommunicationEntity)object).createdAt;
        } else {
            // Any object that is neither a Tweet nor a TimelineGap is cast to DirectMessage.
            return ((DirectMessage)object).getCreatedAt();
        }
    }

}
