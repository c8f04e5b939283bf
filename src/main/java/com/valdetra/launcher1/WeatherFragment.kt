/*
 * Shows the current weather in a fragment: it finds four views when its view is created, registers
 * itself with WeatherManager, and unregisters in onDestroyView so updates stop with the view. Each
 * non-null update fills in the description, the temperature, an icon and the city.
 */
package com.valdetra.launcher1

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.weather.WeatherDescription
import com.valdetra.weather.WeatherManager

import syu.base.BaseFragment

class WeatherFragment : BaseFragment(R.layout.fragment_weather), WeatherManager.OnWeatherChangedListener {

    /**
     * These references are set in onViewCreated, and updates that arrive before then are dropped
     * by the ?. writes.
     */
    private var weatherIcon: ImageView? = null
    private var weatherTemp: TextView? = null
    private var weatherLocation: TextView? = null
    private var weatherDesc: TextView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        weatherIcon = view.findViewById(R.id.weather_icon)
        weatherTemp = view.findViewById(R.id.weather_temp)
        weatherLocation = view.findViewById(R.id.weather_location)
        weatherDesc = view.findViewById(R.id.weather_desc)
        WeatherManager.initialize(context).addOnWeatherChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        WeatherManager.instance.removeOnWeatherChangedListener(this)
    }

    override fun onWeatherChanged(weather: WeatherDescription?) {
        Log.i("TAG", "WeatherLayout: $weather")
        // A null update returns early, so the previous values stay on screen.
        if (weather == null) return
        weatherDesc?.text = weather.getWeather()
        // Appends the degree Celsius sign, so a reading of 21 shows as "21℃".
        weatherTemp?.text = "${weather.getCurTem()}\u2103"
        val icon = weather.getIcon()
        weatherIcon?.setImageResource(getWeatherIcon(icon))
        weatherLocation?.text = weather.getCity()
    }

    // Weather icons are drawables named "w" followed by the icon code.
    private fun getWeatherIcon(icon: String): Int {
        // For example, icon code "3" looks up drawable w3; getIdentifier returns 0 when no
        // drawable has that name.
        return resources.getIdentifier("w$icon", "drawable", context?.packageName)
    }

}
