// Stand-in for com.google.android.play.core.review.ReviewInfo: the ticket requestReviewFlow hands out for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
