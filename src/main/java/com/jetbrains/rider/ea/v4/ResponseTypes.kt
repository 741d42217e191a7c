package com.jetbrains.rider.ea.v4

import com.thoughtworks.xstream.annotations.XStreamAlias
import com.thoughtworks.xstream.annotations.XStreamAsAttribute

/** The service's answer: `<response result="success|error"><body><ResponseBody>...</ResponseBody></body></response>`. */
@XStreamAlias("response")
class ResponseResult(
  @XStreamAsAttribute @XStreamAlias("result") val value: String,
  val body: ResponseBody
)

@XStreamAlias("body")
class ResponseBody(@XStreamAlias("ResponseBody") val body: ResponseResultBody)

/** Errors of the whole request, and one result per action of the request. */
class ResponseResultBody(
  @XStreamAlias("Errors") val errors: List<String>?,
  @XStreamAlias("ActionResults") val actionResults: List<ActionResult>?
)

/** The outcome of one request action: its errors, the issues it touched and what was done. */
@XStreamAlias("ActionResult")
class ActionResult(
  @XStreamAlias("Errors") val errors: List<String>?,
  @XStreamAlias("Issues") val issues: List<Issue>?,
  @XStreamAlias("Actions") val actions: List<Action>?
)

/** An issue and its address. */
@XStreamAlias("Issue")
class Issue(@XStreamAlias("Key") val key: String, @XStreamAlias("Url") val url: String)

/** What was done for an exception: 0 a new issue, 1 matched an existing one, -1 failed (with a text). */
@XStreamAlias("Action")
class Action(@XStreamAlias("Key") val key: String, @XStreamAlias("Code") val code: String, @XStreamAlias("Text") val text: String)
