/*
 * Saves the Application in onCreate so getContext returns it; earlier calls throw.
 */
package ru.dienet.wolfy.tv.appcore.model

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        private lateinit var context: App
        fun getContext() = context
    }
}
