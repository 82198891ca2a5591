package app.beacon;

/**
 * Empty type. AdvertiseBaseData takes one as its last constructor argument and ignores it.
 * ParsedAdvertiseData passes null.
 */
class ParserToken {
}
