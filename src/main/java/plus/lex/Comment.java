package plus.lex;

abstract class Comment extends Advance {

  private static final LexRegx rxComment = new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");
  private static final LexRegx rxCommentStart = new LexRegx("^(\\s*)(/\\*.*)");
  private static final LexRegx rxCommentEnd = new LexRegx("^(.*?\\*/)(.*)");
  private final LexArray<String> commentBuf = new LexArray<>();
  /**
   * isEnableComment marks that the current comment's text is captured; isInComment marks an open
   * block comment across lines.
   */
  private boolean isEnableComment, isInComment;

  /**
   * Keeps the comment's text without its first pre and last post characters, moves the column past
   * the opener and replaces yyText with what follows.
   */
  private void comment(String text, String next, int pre, int post) {
    final String x = text.substring(pre, text.length() - post);
    yyLexColumn += pre;
    yyText = next;
    if (isEnableComment && !x.isEmpty()) {
      commentBuf.add(x);
    }
  }

  @Override
  void doComment() {
    // Repeats so that several comments at the start of a line, separated by blanks, are all
    // removed.
    boolean hasNext = true;
    while (hasNext && !yyText.isEmpty()) {
      final LexRegx rxComment = Comment.rxComment;
      // Inside a multi-line comment a # or // line is no comment of its own, so its end marker
      // is still seen.
      if (rxComment.find(yyText) && (!isInComment || rxComment.group(2).startsWith("/*"))) {
        final String comment = rxComment.group(2), rest = rxComment.group(3);
        if (comment.startsWith("##")) {
          isEnableComment = true;
          comment(comment, "", 2, 0);
        } else if (comment.startsWith("/*")) {
          // "/**/" is an empty comment, not the start of a captured one.
          if (comment.startsWith("/**") && comment.length() > 4) {
            isEnableComment = true;
            comment(comment, rest, 3, 2);
          } else {
            comment(comment, rest, 2, 2);
          }
        } else if (comment.startsWith("#")) {
          comment(comment, "", 1, 0);
        } else if (comment.startsWith("//")) {
          comment(comment, "", 2, 0);
        } else {
          throw new IllegalArgumentException("Comment: " + comment);
        }
        // Capture ends with every one-line comment, so a following "#" comment is not kept.
        isEnableComment = false;
      } else {
        final LexRegx rxCommentStart = Comment.rxCommentStart;
        if (rxCommentStart.find(yyText)) {
          final String comment = rxCommentStart.group(2);
          if (isInComment) {
            throw new IllegalArgumentException("Comment: " + comment);
          } else if (comment.startsWith("/**")) {
            isEnableComment = true;
            comment(comment, "", 3, 0);
          } else if (comment.startsWith("/*")) {
            comment(comment, "", 2, 0);
          }
          isInComment = true;
        } else {
          final LexRegx rxCommentEnd = Comment.rxCommentEnd;
          if (rxCommentEnd.find(yyText)) {
            final String comment = rxCommentEnd.group(1), rest = rxCommentEnd.group(2);
            if (isInComment) {
              comment(comment, rest, 0, 2);
              isInComment = false;
              isEnableComment =false;
            } else {
              hasNext = false;
            }
          } else {
            if (isInComment) {
              comment(yyText, "", 0, 0);
            }
            hasNext = false;
          }
        }
      }
      lTrim();
      if (yyText.isEmpty()) {
        hasNext = false;
      }
    }
  }

  LexArray<String> getComment() {
    return commentBuf.moveList();
  }

  String[] getCommentArray() {
    return commentBuf.moveArray();
  }

  boolean hasComment() {
    return !isEnableComment && !commentBuf.isEmpty();
  }
}
