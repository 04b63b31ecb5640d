package com.example.androidemptyproject

import android.app.Application
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.PlantTagPrefs

/**
 * Sets up the util objects that their callers use without a Context.
 */
class FlowerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FeaturePrefs.init(this)
        PlantTagPrefs.init(this)
    }
}
