package com.galdaren.androidclient.data

import android.content.Context

class CredentialStore(context: Context) {
    fun load(): Credentials? = null
}
