package com.jalvozo.mark

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
