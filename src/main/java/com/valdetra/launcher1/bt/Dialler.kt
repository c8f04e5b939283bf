/*
 * Declares Dialler, a fragment that adds nothing to BaseFragment.
 */
package com.valdetra.launcher1.bt

import syu.base.BaseFragment

class Dialler : BaseFragment()
