package com.valdetra.manger.module.radio;

import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's radio tuner state.
 */
public class RadioModel extends ViewModel {
}
