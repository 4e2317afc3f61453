package nullchecks

object NullChecks {
  @JvmStatic
  fun checkParameter(value: Any?, name: String) {
    if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
  }
}
