/*
 * Orders NameValuePair objects by name alone, using String.compareTo, so "count" sorts before
 * "cursor".
 */
package com.nordanix.fun.atwitter.data;

import java.util.Comparator;

class NvpComparator implements Comparator<NameValuePair> {
    public int compare(NameValuePair nvp1, NameValuePair nvp2) {
        String name0 = nvp1.getName();
        String name1 = nvp2.getName();

        return name0.compareTo(name1);

    }
}
