// Stand-in for the platform's interaction exception: ends the operation and asks the user to
// confirm; the answer comes back in the "interactionconfirmresult" variable.
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {

    private final String sponsor;
    private final InteractionContext context;

    public KDInteractionException(String sponsor, InteractionContext context) {
        super(sponsor);
        this.sponsor = sponsor;
        this.context = context;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getContext() {
        return context;
    }
}
