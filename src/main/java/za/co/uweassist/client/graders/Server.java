package za.co.uweassist.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.packshed.PackingShed;

/**
 * A grader server of a packing shed: its number, the COM port its graders hang on and its message timing.
 * The open port connection is held only while the program runs.
 */
@Entity
@Getter
@Setter
public class Server {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonIgnore
    private UUID id;

    private Integer serverNumber;

    private Integer comPort;

    @Embedded
    private ServerProperties properties;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PackingShed.class)
    @JsonIgnore
    private PackingShed<?> packingShed;

    @Transient
    @JsonIgnore
    private transient ComPortConnection<?> connection;

    /**
     * Opens this server's COM port.
     *
     * @return whether the port opened
     */
    public boolean connect() {
        connection = new ComPortConnection<>(comPort);
        return connection.connect();
    }

    /**
     * @return true while the connection opened by connect() is open
     */
    public boolean valid() {
        return connection != null && connection.isOpen();
    }

    /**
     * Closes the connection opened by connect(), if any.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }
}
