/*
 * Declares TelephoneNumberBar, a class with no members or behaviour.
 */
package com.valdetra.launcher1.bt

class TelephoneNumberBar
