/*
 * Hosts three fragments that a bottom navigation bar switches between, asks for confirmation on
 * back press, and shows native express ads as interstitials. onCreate wires the bar, then initData
 * builds the fragment list and shows index 0. Each bar selection goes through setFragmentPosition,
 * which relies on lastIndex to hide the fragment shown before. setPos and selectTab only change
 * the bar's selection, so switching still runs through the bar's listener. Ad results arrive
 * through the NativeExpressAdListener callbacks at the end of the class.
 */
package com.jalvozo.mark

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.umeng.commonsdk.UMConfigure
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.main.HomeFragment
import com.jalvozo.mark.main.MineFragment
import com.jalvozo.mark.main.SkillFragment

class MainActivity : BaseActivity(), TTAdNative.NativeExpressAdListener {

    /**
     * The list index matches the menu order, menu1 to 0, menu2 to 1 and menu3 to 2; initData is
     * the only place that fills it.
     */
    private val mFragments: MutableList<Fragment> = ArrayList()
    /**
     * Index of the fragment now shown, which the next switch hides; on the first call both it and
     * the target are 0.
     */
    private var lastIndex = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initBottomNavigation()
        initData()
        // UMConfigure.init runs only when AdSdk reports ads as open for this activity.
        if (AdSdk.getInstance().isAdOpen(this)) {
            UMConfigure.init(
                this,
                "YOUR_UMENG_APP_KEY",
                "huawei视频加水印",
                UMConfigure.DEVICE_TYPE_PHONE,
                null
            );
        }
    }

    private fun initData() {
        // Fragments that the manager restored after recreation are removed, so the new instances
        // below do not sit on top of the old ones.
        if (supportFragmentManager.fragments.size > 0) {
            supportFragmentManager.fragments.forEach {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        }
        mFragments.clear()
        mFragments.add(HomeFragment())
        mFragments.add(SkillFragment())
        mFragments.add(MineFragment())
        setFragmentPosition(0)
    }

    /**
     * super is not called, so back never closes the activity directly; only the dialog's positive
     * button does.
     */
    override fun onBackPressed() {
        //点击返回按钮时不直接退出，而是显示广告
        showInterstitialAdWhenExit()
    }


    /**
     * 退出app时的插屏广告
     */
    private fun showInterstitialAdWhenExit() {
        // The activity is passed both as context and as the second argument, and it implements
        // NativeExpressAdListener; the dialog below is built whether or not an ad appears.
        AdSdk.getInstance().showInterAd(this, this, true)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("温馨提示")
        builder.setMessage("确定要退出么？")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "是的"
        ) { _, _ -> ActivityCompat.finishAfterTransition(this@MainActivity) }
        builder.setNegativeButton(
            "取消"
        ) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun initBottomNavigation() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_bar)
        bottomNavigationView.setOnNavigationItemSelectedListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.menu1 -> {
                    setFragmentPosition(0)
                }
                R.id.menu2 -> {
                    setFragmentPosition(1)
                }
                R.id.menu3 -> {
                    setFragmentPosition(2)
                }
            }
            // Returning true marks any tapped item as selected, including ids not matched above.
            true
        }
    }


    /**
     * Example: going from 0 to 2 hides fragment 0, adds fragment 2 to fragment_content if it is
     * not yet added, then shows it. lastIndex changes before the commit, and
     * commitAllowingStateLoss lets the switch happen even after state is saved.
     */
    private fun setFragmentPosition(position: Int) {
        val ft = supportFragmentManager.beginTransaction()
        val fragment = mFragments[position]
        val lastFragment = mFragments[lastIndex]
        lastIndex = position
        ft.hide(lastFragment)
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            ft.add(R.id.fragment_content, fragment)
        }
        ft.show(fragment)
        ft.commitAllowingStateLoss()
    }

    /**
     * Setting selectedItemId fires the listener from initBottomNavigation, which does the switch;
     * positions outside 0 to 2 do nothing.
     */
    fun setPos(position: Int) {
        when (position) {
            0 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu1
            }
            1 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu2
            }
            2 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu3
            }
        }
    }

    /**
     * Load errors are ignored, so no ad is shown.
     */
    override fun onError(code: Int, message: String?) {
    }

    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
        //加载原生插屏，
        if (ads != null && ads.size > 0) {
            // Only the first ad is used; any others in the list are ignored.
            val ad: TTNativeExpressAd = ads.get(0)
            ad.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
                override fun onAdClicked(view: View, type: Int) {

                }

                override fun onAdShow(view: View, type: Int) {

                }

                override fun onRenderSuccess(view: View, width: Float, height: Float) {
                    //渲染成功后展示插屏广告
                    ad.showInteractionExpressAd(this@MainActivity)
                }

                override fun onRenderFail(
                    view: View,
                    msg: String,
                    code: Int
                ) {
                }

                override fun onAdDismiss() {
                }
            })
            // The ad is shown only from onRenderSuccess, after this render call.
            ad.render() //调用render方法后才会执行上述回调
        }
    }


    /**
     * Works the same way as setPos, by changing the bar's selected item.
     */
    fun selectTab(index: Int) {
        when (index) {
            0 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu1

            }
            1 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu2

            }
            2 -> {
                findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId = R.id.menu3

            }
        }
    }

}
