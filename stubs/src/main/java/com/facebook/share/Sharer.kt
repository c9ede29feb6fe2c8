/*
 * Stand-in for the Facebook SDK's sharing (see com/facebook/FacebookSdk.kt): a share dialog starts
 * an activity for a result; Messenger's starts one with no result.
 */
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
