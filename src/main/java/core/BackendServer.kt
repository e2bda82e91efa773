package core

/*
* data class to hold a backend server's address
* host and port are the constructor arguments; availability is
* tracked separately and is not part of equality
* */
data class BackendServer(val host: String, val port: Int) {
    /**
     * Starts false, so a backend counts as down until something marks it alive.
     */
    @Volatile var isAlive = false //@Volatile for thread visibility
    override fun toString(): String = "$host:$port"
}
