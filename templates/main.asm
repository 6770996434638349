; main.asm: the entry point of an assembly-only project
		.global main
		.text
main:
		.end
