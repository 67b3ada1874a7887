package de.rendavia.mticket.backend.structure;

public class Port {
    private int portNumber;

    private Port(int number) {
        this.portNumber = number;
    }

    /**
     * Check the port and get an instance
     * @param port The port of the backend
     */
    public static Port create(final int port) throws PortFormatException {
        // Both ends are inclusive, so 0 and 65535 are accepted and 65536 or -1 are rejected.
        if (port < 0 || port > 65535) {
            throw new PortFormatException("The port must be between 0 and 65535.");
        }

        return new Port(port);
    }

    /**
     * Get the parsed port number
     * @return The port number
     */
    public int get() {
        return portNumber;
    }
}
