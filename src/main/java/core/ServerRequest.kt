package core

// result/error: the attempt's outcome, set by TaggedCompleteListener kind 18.
class ServerRequest(val config: Any?) { var result: Any? = null; var error: Exception? = null }
