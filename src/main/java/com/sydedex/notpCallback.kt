package com.sydedex

/** The embedding app's NOTP backup callback, held by NotpBackupCallbackManager. */
interface notpCallback
