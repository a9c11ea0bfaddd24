package com.dorremex.app
