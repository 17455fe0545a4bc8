package app.recorder

/**
 * Code "1001": no recorder has this id.
 */
class RecorderNotFoundException(id: Int) : RecorderException("1001", "There is no audio recorder with $id")
