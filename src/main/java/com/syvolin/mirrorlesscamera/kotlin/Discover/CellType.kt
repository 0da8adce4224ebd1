/*
 * Four kinds of cell: a text head, web content, a comment head and comments.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

enum class CellType {
  TextHead,
  WebContent,
  CommentHead,
  Comment
}
