/*
 * A fragment that only inflates the date_time_text layout.
 */
package com.valdetra.launcher1.base

import com.valdetra.launcher1.R
import syu.base.BaseFragment

class DateTimeCard : BaseFragment(R.layout.date_time_text) {}
