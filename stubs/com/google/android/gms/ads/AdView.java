// Stand-in for Google Mobile Ads' AdView: no ad network can be had here.
package com.google.android.gms.ads;

/**
 * Unlike the real AdView, which is a View, this is a plain object.
 */
public class AdView {
}
