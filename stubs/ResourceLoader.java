import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service that sells the full game and the revives. It sends no
 * message and always answers unpaid; only a test's own call may set {@link #paid}.
 */
public final class ResourceLoader {

   static boolean paid = false;

   public ResourceLoader(MIDlet midlet, String path) {
   }

   /**
    * Asks the billing service for one paid part. Answers whether it was paid.
    */
   public boolean loadPart(int part, boolean confirm) {
      return paid;
   }
}
