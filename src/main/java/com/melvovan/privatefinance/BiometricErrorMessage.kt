package com.melvovan.privatefinance

import androidx.biometric.BiometricPrompt

/** The message shown when the device-unlock prompt ends with a BiometricPrompt error. */
fun biometricErrorMessage(errorCode: Int): String = when (errorCode) {
    BiometricPrompt.ERROR_USER_CANCELED,
    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
    BiometricPrompt.ERROR_CANCELED -> "已取消验证"
    BiometricPrompt.ERROR_LOCKOUT -> "尝试次数过多，请稍后再试"
    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "验证已被锁定，请先用锁屏密码解锁设备"
    BiometricPrompt.ERROR_NO_BIOMETRICS,
    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "设备未设置锁屏密码或生物识别，无法验证身份"
    BiometricPrompt.ERROR_HW_NOT_PRESENT,
    BiometricPrompt.ERROR_HW_UNAVAILABLE -> "设备暂时无法验证身份"
    BiometricPrompt.ERROR_TIMEOUT -> "验证超时，请重试"
    else -> "验证失败（错误 $errorCode）"
}
