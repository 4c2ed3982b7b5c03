/*
 * A single yes/no check that takes an account together with a list.
 */
package com.galvibex.model.twitter;

public interface AccountSelectionInterface
{
    boolean is_active(TwitterAccount account, TwitterList list);
}
