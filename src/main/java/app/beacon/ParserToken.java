package app.beacon;

/**
 * Empty type. AdvertiseData2 takes one as its last constructor argument and ignores it.
 * ParsedAdvertiseData passes null.
 */
class ParserToken {
}
