package com.sydedex.retrofit

/** A request's form fields, built up one by one. */
class CommonParams private constructor(val map: HashMap<String, Any?>) {
    class Builder {
        private val map = HashMap<String, Any?>()

        /**
         * A repeated key keeps its last value.
         */
        fun add(key: String, value: Any?) = apply { map[key] = value }

        fun build() = CommonParams(map)
    }
}
