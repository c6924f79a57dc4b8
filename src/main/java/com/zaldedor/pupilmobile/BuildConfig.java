package com.zaldedor.pupilmobile;

public final class BuildConfig {
}
