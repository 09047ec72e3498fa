package com.sydedex.callback

/** The embedding app's pay button callback, held by PayButtonCallbackManager. */
interface PayButtonCallBack
