package units

enum class UnitValue { INSTANCE }
