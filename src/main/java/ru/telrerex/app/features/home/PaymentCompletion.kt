package ru.telrerex.app.features.home

// Runs only the first action passed to once(); later calls are ignored.
class PaymentCompletion {
    private var isCompleted = false
    fun once(action: () -> Unit) {
        if (isCompleted) return
        // The flag is set before action runs, so re-entrant calls are ignored.
        isCompleted = true
        action()
    }
}
