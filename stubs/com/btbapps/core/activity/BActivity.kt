// Stands in for com.btbapps.core.activity.BActivity of the private btbapps SDK (no registry serves it): a plain AppCompatActivity.
package com.btbapps.core.activity

import androidx.appcompat.app.AppCompatActivity

open class BActivity : AppCompatActivity()
