package app.common;

/**
 *  位置信息精度枚举
 *
 *
 **/
public enum LocationPrecision {

    //低精度
    //GPS
    PRECISION_LOW_GPS,
    //网络
    PRECISION_LOW_NWK,
    //中精度
    //GPS
    PRECISION_MIDDLE_GPS,
    //网络
    PRECISION_MIDDLE_NWK,
    //高精度
    //GPS
    PRECISION_HIGH_GPS,
    //网络
    PRECISION_HIGH_NWK,
     //无精度的不定位
    PRECISION_NON

}
