/*
 * Holds one process-wide PayButtonCallBack; getPayButtonCallBack returns null until a caller sets
 * it.
 */
package com.sydedex

import com.sydedex.callback.PayButtonCallBack

object PayButtonCallbackManager {
    private var payButtonCallBack: PayButtonCallBack? = null

    fun getPayButtonCallBack(): PayButtonCallBack? {
        return payButtonCallBack
    }

    fun setPayButtonCallBack(callBack: PayButtonCallBack) {
        payButtonCallBack = callBack
    }
}
