/*
 * Two private string constants, visible only within this file.
 */
@file:JvmName("ESSTraningKt")

package com.velridex.paypeoplesface

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
