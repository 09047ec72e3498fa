package com.sydedex.model

/** The server's reply to putUserDetails: the id it gave the user. */
class UserResponse(val data: Data) {
    /**
     * en_user_id is sent back in the library's reports to the server.
     */
    class Data(val en_user_id: Long)
}
