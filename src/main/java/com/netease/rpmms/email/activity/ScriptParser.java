/*
 * Turns link strings of the form rpmms_script:command?argument into calls on a ScriptHandler. A
 * caller first checks a string with isScript. parse then strips the prefix, and parseCommandLine
 * matches the rest against command names by prefix, splitting on '?' to get an argument. Every
 * dispatched call goes to the handler passed to the constructor, and an unrecognised command does
 * nothing.
 */
package com.netease.rpmms.email.activity;

public class ScriptParser {
   private ScriptHandler handler;

   public ScriptParser(ScriptHandler handler) {
      this.handler = handler;
   }
   
   public interface ScriptHandler {
      public void previewAttachment(Long attachmentId);
      public void downLoadAttachment(Long attachmentId);
      public void openAttachment(Long attachmentId);
      
      public void reply();
      public void mailTo(String mailto);
      
      public void setFavorite();
      public void expand();
      
      public void prevMessage();
      public void nextMessage();
      public void showFullHtml();
      public void showFullText();
      public void showPictures();
   }

   public final static String SCRIPT_TOKEN = "rpmms_script:";
   public final static String ATTACHMENT_COMMAND = "attachment";
   public final static String ATTACHMENT_DOWNLOAD = ATTACHMENT_COMMAND + "_download";
   public final static String ATTACHMENT_OPEN = ATTACHMENT_COMMAND + "_open";
   public final static String PREVIEW_COMMAND = "preview";

   public final static String REPLY_COMMAND = "reply";
   public final static String SEND_MAIL_COMMAND = "mail";

   public final static String FAVORITE_COMMAND = "favorite";
   public final static String EXPANDER_COMMAND = "expander";
   
   public final static String NEXT_MESSAGE_COMMAND = "nextmessage";
   public final static String PRE_MESSAGE_COMMAND = "frontmessage";
   public final static String SHOWFULLHTML_COMMAND = "showfullhtml";
   public final static String SHOWFULLTEXT_COMMAND = "showfulltext";
   public final static String SHOWPICTURES_COMMAND = "showpictures";
   

   /**
    * Returns the text before the first colon; with no colon, indexOf gives -1 and substring throws
    * StringIndexOutOfBoundsException.
    */
   private static String getCommand(String cmdStr) {
      int separatePosition = cmdStr.indexOf(":");
      return cmdStr.substring(0, separatePosition);
   }

   /**
    * The regex [?] matches a literal question mark, so attachment_open?12 gives [attachment_open,
    * 12].
    */
   private static String[] splitCommandLine(String cmdline) {
      return cmdline.split("[?]");
   }

   private void parseCommandLine(String cmdline) {
      // The tests are prefix matches, so attachment_download and attachment_open both enter this
      // branch and are told apart inside it.
      if (cmdline.startsWith(ATTACHMENT_COMMAND)) { // attachment_download, open
         String[] tokens = splitCommandLine(cmdline);
         if(tokens.length > 1) {  //暂不清楚有多个参数时，该如何处理
             // A non-numeric argument makes Long.valueOf throw NumberFormatException, which is not
             // caught here.
             Long cid = Long.valueOf(tokens[1]);
             if (cmdline.startsWith(ATTACHMENT_DOWNLOAD)) {
                 handler.downLoadAttachment(cid);
             } else if (cmdline.startsWith(ATTACHMENT_OPEN)) {
                 handler.openAttachment(cid);
             }
         }
      } else if(cmdline.startsWith(PREVIEW_COMMAND)) { //preview
          String[] tokens = splitCommandLine(cmdline);
          if(tokens.length > 1) {  //暂不清楚有多个参数时，该如何处理
             Long cid = Long.valueOf(tokens[1]);
             handler.previewAttachment(cid);
          }
      } else if (cmdline.startsWith(REPLY_COMMAND)) { // reply
         // Any argument after reply is ignored.
         handler.reply();
      } else if (cmdline.startsWith(SEND_MAIL_COMMAND)) { // mail
         String[] tokens = splitCommandLine(cmdline);
         if(tokens.length > 1) {  //暂不清楚有多个参数时，该如何处理
             handler.mailTo(tokens[1]);
         }
      } else if (cmdline.startsWith(PRE_MESSAGE_COMMAND)) {
          handler.prevMessage();
      } else if (cmdline.startsWith(NEXT_MESSAGE_COMMAND)) {
          handler.nextMessage();
      } else if(cmdline.startsWith(SHOWFULLHTML_COMMAND)) {
          handler.showFullHtml();
      } else if(cmdline.startsWith(SHOWFULLTEXT_COMMAND)) {
          handler.showFullText();
      } else if(cmdline.startsWith(SHOWPICTURES_COMMAND)) {
          handler.showPictures();
      } else if(cmdline.startsWith(FAVORITE_COMMAND)) {
          handler.setFavorite();
      } else if(cmdline.startsWith(EXPANDER_COMMAND)) {
          handler.expand();
      }
   }

   /**
    * A null string is not a script.
    */
   public static boolean isScript(String cmdString) {
      return cmdString != null ? cmdString.startsWith(SCRIPT_TOKEN) : false;
   }

   /**
    * Expects a string that passed isScript, because the prefix length is cut off without checking
    * and a null string throws NullPointerException. For example, rpmms_script:preview?7 calls
    * previewAttachment(7).
    */
   public void parse(String cmdString) {
      int scriptTokenLength = SCRIPT_TOKEN.length();
      parseCommandLine(cmdString.substring(scriptTokenLength));
   }

}
