package za.co.uweassist.client.graders;

import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/**
 * The message timing a server's graders are sent with: delay and timeout in milliseconds, and the retry count.
 */
@Embeddable
@Getter
@Setter
public class ServerProperties {

    private Integer generalMessageDelay;
    private Double generalMessageRetry;
    private Integer generalMessageTimeout;
}
