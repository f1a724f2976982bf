package ru.elnovio.app

/** Keeps the latest push token for the page, which reads it through [AndroidBridge]. */
object FcmTokenHolder {
  @Volatile
  var token: String? = null
    private set

  fun setToken(token: String) {
    this.token = token
  }
}
