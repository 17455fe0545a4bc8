package app.recorder

/**
 * Code "1002": the argument [name] is missing or has a value the recorder can't take.
 */
class InvalidArgumentException(name: String, value: String) : RecorderException("1002", "Invalid argument $name: $value")
