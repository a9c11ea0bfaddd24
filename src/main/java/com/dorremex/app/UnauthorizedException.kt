package com.dorremex.app

import java.io.IOException

/** Thrown when the device is not registered. */
class UnauthorizedException : IOException("등록되지 않은 기기입니다")
