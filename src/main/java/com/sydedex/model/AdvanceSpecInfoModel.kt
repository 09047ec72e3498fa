package com.sydedex.model

/** When the current push-opened session started, for the CTR report; 0 when none runs. */
class AdvanceSpecInfoModel(val start_time_milis: Long, val channel_id: String)
