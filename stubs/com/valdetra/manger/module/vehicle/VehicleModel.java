package com.valdetra.manger.module.vehicle;

import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's vehicle state.
 */
public class VehicleModel extends ViewModel {
}
