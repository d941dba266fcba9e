package com.sydalio.gymdiet.Apicon.Gsons

/** The wire envelope: data is the hex of the encrypted answer. */
class CommonResponse {
    var data: String? = null
}
