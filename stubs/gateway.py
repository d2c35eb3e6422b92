"""Stand-in for the OpenAI-style AI gateway ("OmniRoute") at the aiBaseUrl setting.

It keeps the models it serves and the API key it accepts, and computes every answer from the
request: a chat reply echoes the last user message; a shell command in backticks in that message
becomes a call of the agent's run_command tool, a line "write PATH: TEXT" a write_file call and a
line "mcp TOOL {JSON}" an mcp_call call (its tool argument named as the offered mcp_call's
description says: "Requires NAME"), when the request offers those tools; after a tool result it
answers with that result. Replies stream as server-sent events when asked. Images are solid PNGs
of the asked size and speech is a silent WAV whose length follows the text.

usage: python3 stubs/gateway.py --host 127.0.0.1 --port 8443 --tls DIR  (API key: "test-key",
or GATEWAY_KEY in the environment); point the app's aiBaseUrl at https://127.0.0.1:8443
"""
import base64
import json
import os
import re
import struct
import time
import zlib

from standin import Response, route, run

KEY = os.environ.get("GATEWAY_KEY", "test-key")
MODELS = ["auto/best-coding", "auto/coding:free", "auto/best-fast", "groq/llama-3.3-70b-versatile"]
STATE = {"requests": 0}


def authorized(req):
    return req.bearer() == KEY or req.headers.get("x-api-key") == KEY


def unauthorized():
    return Response(401, {"error": {"message": "invalid api key", "type": "auth"}})


@route("GET", r"/v1/models")
def models(req):
    if not authorized(req):
        return unauthorized()
    return {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS], "has_more": False}


def text_of(message):
    content = message.get("content") or ""
    if isinstance(content, list):
        content = " ".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content


def reply_for(body):
    """(text, tool_calls) computed from the conversation in the request."""
    messages = body.get("messages", [])
    tools = {t.get("function", {}).get("name") for t in body.get("tools", []) or []}
    last = messages[-1] if messages else {}
    if last.get("role") == "tool":
        return "Tool result: " + text_of(last).strip(), []
    prompt = next((text_of(m) for m in reversed(messages) if m.get("role") == "user"), "")
    mcp = re.search(r"^mcp (\S+) (\{.*\})$", prompt, re.M)
    if mcp and "mcp_call" in tools:
        # As a model would, it names the tool argument the way the offered tool's description does.
        described = next(t["function"].get("description", "") for t in body["tools"] if t.get("function", {}).get("name") == "mcp_call")
        name = re.search(r"Requires (\w+)", described).group(1)
        return None, [("mcp_call", {name: mcp.group(1), "arguments": mcp.group(2)})]
    command = re.search(r"`([^`]+)`", prompt)
    if command and "run_command" in tools:
        return None, [("run_command", {"command": command.group(1)})]
    write = re.search(r"^write (\S+): (.*)$", prompt, re.M)
    if write and "write_file" in tools:
        return None, [("write_file", {"path": write.group(1), "content": write.group(2)})]
    return "You said: " + prompt.strip(), []


def usage(body, text):
    prompt_words = sum(len(text_of(m).split()) for m in body.get("messages", []))
    return {"prompt_tokens": prompt_words, "completion_tokens": len((text or "").split()),
            "total_tokens": prompt_words + len((text or "").split())}


@route("POST", r"/v1/chat/completions")
def chat(req):
    if not authorized(req):
        return unauthorized()
    body = req.json()
    STATE["requests"] += 1
    model = body.get("model") or MODELS[0]
    text, calls = reply_for(body)
    call_id = "call_%d" % STATE["requests"]
    tool_calls = [{"index": i, "id": "%s_%d" % (call_id, i), "type": "function",
                   "function": {"name": name, "arguments": json.dumps(args)}} for i, (name, args) in enumerate(calls)]
    finish = "tool_calls" if tool_calls else "stop"
    if not body.get("stream"):
        message = {"role": "assistant", "content": text}
        if tool_calls:
            message["tool_calls"] = [{k: v for k, v in c.items() if k != "index"} for c in tool_calls]
        return {"id": call_id, "object": "chat.completion", "model": model,
                "choices": [{"index": 0, "message": message, "finish_reason": finish}], "usage": usage(body, text)}
    chunks = []
    base = {"id": call_id, "object": "chat.completion.chunk", "model": model}
    if text:
        for word in re.findall(r"\S+\s*", text):
            chunks.append(dict(base, choices=[{"index": 0, "delta": {"content": word}, "finish_reason": None}]))
    if tool_calls:
        chunks.append(dict(base, choices=[{"index": 0, "delta": {"tool_calls": tool_calls}, "finish_reason": None}]))
    chunks.append(dict(base, choices=[{"index": 0, "delta": {}, "finish_reason": finish}], usage=usage(body, text)))
    stream = "".join("data: %s\n\n" % json.dumps(c) for c in chunks) + "data: [DONE]\n\n"
    return Response(200, stream, content_type="text/event-stream")


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    raw = row * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


@route("GET", r"/v1/images/generations")
def image_models(req):
    if not authorized(req):
        return unauthorized()
    return {"data": [{"id": "image/flux-dev"}, {"id": "image/sd-turbo"}]}


@route("POST", r"/v1/images/generations")
def image(req):
    if not authorized(req):
        return unauthorized()
    body = req.json()
    width, height = (int(n) for n in (body.get("size") or "64x64").split("x"))
    colour = zlib.crc32(body.get("prompt", "").encode()).to_bytes(4, "big")[:3]
    data = base64.b64encode(png(width, height, colour)).decode()
    return {"created": int(time.time()), "data": [{"b64_json": data}]}


@route("POST", r"/v1/audio/speech")
def speech(req):
    if not authorized(req):
        return unauthorized()
    words = len(req.json().get("input", "").split())
    rate = 8000
    frames = rate * max(1, words) // 3
    header = b"RIFF" + struct.pack("<I", 36 + frames * 2) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    return Response(200, header + b"data" + struct.pack("<I", frames * 2) + b"\x00\x00" * frames, content_type="audio/wav")


if __name__ == "__main__":
    run("AI gateway stand-in")
