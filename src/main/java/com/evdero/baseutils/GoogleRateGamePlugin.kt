package com.evdero.baseutils

import android.app.Activity
import com.evdero.shared.JSCall
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Google Play's in-app review: initialize asks Play for a review and answers whether it can be
 * shown; show launches the review flow and answers when it is done.
 */
object GoogleRateGamePlugin {
    private var reviewInfo: ReviewInfo? = null

    fun initialize(c: JSCall, activity: Activity) {
        ReviewManagerFactory.create(activity).requestReviewFlow().addOnCompleteListener { task ->
            reviewInfo = if (task.isSuccessful) task.result else null
            c.done("result", reviewInfo != null)
        }
    }

    /** A review can be shown once per request, so show answers false until initialize asks again. */
    fun show(c: JSCall, activity: Activity) {
        val info = reviewInfo
        if (info == null) {
            c.done("result", false)
            return
        }
        reviewInfo = null
        ReviewManagerFactory.create(activity).launchReviewFlow(activity, info).addOnCompleteListener { task ->
            c.done("result", task.isSuccessful)
        }
    }
}
