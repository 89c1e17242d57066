/*
 * Shows the splash layout for about half a second, then opens MainActivity and finishes itself.
 */
package com.selbedor.imagecrop.ui.activity

import android.os.Bundle
import com.selbedor.imagecrop.R
import com.selbedor.imagecrop.utils.Utils

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A background thread does the wait so the UI thread stays free, and the finally block
        // launches MainActivity even if the sleep is interrupted.
        object : Thread() {
            override fun run() {
                try {
                    sleep(500)
                } catch (e: InterruptedException) {
                    Utils.showLog(e.message)
                } finally {
                    startActivity(MainActivity.getStartIntent(this@SplashActivity))
                    finish()
                }
            }
        }.start()
    }
 }
