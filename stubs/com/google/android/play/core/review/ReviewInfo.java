/* Stand-in for the store app's in-app review service, which is not rebuilt here: holds nothing. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
