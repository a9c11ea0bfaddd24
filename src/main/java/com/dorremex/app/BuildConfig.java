package com.dorremex.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.7.2";
    public static final int VERSION_CODE = 23;
    public static final String SERVER_URL = "http://203.0.113.11:15452/app";
    public static final String SERVER_URL_FALLBACK = "";
    public static final String SERVERS_KEY = "b7898d8d4e52dbd75add873f2c7e20a2b66da638bb90045f1bbc7458beb73e78d3dee33209be5305c1caf178b12d007c4749a235a9aeb81e98fdd5aaeb10d9e74151d99d589ccb58947d5bec4f7cf0e6588a5e7af018ec0aba7070cca12646f6155f42bbadd1e431e28a21e5ce737a5ca4be5cbdea4c6431d3cbd99a9d86b15ba1c9024832aed970cfa674add76d1daf4e2bec59c3c13ab8506b81245f1e22019fbff99eca0605814f604fac5cf1dc8e250c8b538708c7cb7e12fb68b8ae66d9061495c6d81434bbd0672d6e30d5ab180cc35828da3d56e5e838edb72d0fae5c298de23e57130b6113cfe7f0a44f367d8dad21f7f1fe8bc6c0331cc14ccbeeb0f09df424ae5e558adaee2386d874507bc67aba478773ff1a8dddd4b1558ccb6d9a0f80bedd268708cb5028cf8ce7cd6d0edc2adeaa168365ed80292c1341658fc23b63c016011c17e8e5ddabc1c4b0a90a0fda821c62e1d5d325d33194b28cbe2f00570db9e301f7aeb8eace6c4b83bd80424ebc0d2fd5a8fe203e1593753343";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorremex.app";
    public static final String BUILD_TYPE = "release";
}
