/*
 * ArrayList of strings marked serializable, usable anywhere a mutable string list is.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
class SplashIdBeanSubList : ArrayList<String>()
